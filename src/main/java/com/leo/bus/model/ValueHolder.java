/*
 * Mutable single string. The no-argument constructor leaves it empty, and the other constructor
 * stores whatever it is given, null included.
 */
package com.leo.bus.model;

public class ValueHolder {
    private String value = "";

    public ValueHolder(){}

    public ValueHolder(String v){
        value = v;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String str) {
        this.value = str;
    }
}
