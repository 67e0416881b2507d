// Stand-in for the old support library's NonNull annotation (no registry serves it).
package android.support.annotation;

public @interface NonNull {
}
