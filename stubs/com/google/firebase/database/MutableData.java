// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database, not served):
// the value a transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) { this.value = value; }

    public Object getValue() { return Values.convert(value, Object.class); }

    public <T> T getValue(Class<T> valueType) { return Values.as(value, valueType); }

    public void setValue(Object value) { this.value = Values.normalize(value); }
}
