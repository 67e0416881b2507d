// Plain stand-in for Google app indexing's Action: nothing reads what it is built from.
package com.google.android.gms.appindexing;

public class Action {

    public static class Builder {
        public Builder(String type) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
