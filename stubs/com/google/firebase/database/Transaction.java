// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database, not served).
package com.google.firebase.database;

public class Transaction {
    private Transaction() {}

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        /** null when the transaction was aborted. */
        final MutableData data;

        private Result(MutableData data) { this.data = data; }
    }

    public static Result success(MutableData resultData) { return new Result(resultData); }

    public static Result abort() { return new Result(null); }
}
