/*
 * Holds a title and code; toString returns the title for display.
 */
package pl.VALDATRO.lib.activity;

class Lang
{
    public String Title;
    public String Code;

    public Lang(String title, String code) {
        Code = code;
        Title = title;
    }

    public String toString() { return Title; }
}
