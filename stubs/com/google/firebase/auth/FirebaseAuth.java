// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served): a sign-in service whose
// accounts are kept in this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.util.*;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Email accounts by lower-cased email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    /** Signs out and forgets every account (tests share one process). */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.current = null;
            INSTANCE.accounts.clear();
        }
    }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    /** An anonymous user already signed in stays the same one. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (current == null || !current.isAnonymous()) current = new FirebaseUser(newUid());
        return signedIn(current);
    }

    /**
     * Here a missing account and a wrong password both fail with a plain FirebaseException.
     * Firebase Auth uses FirebaseAuthInvalidUserException and
     * FirebaseAuthInvalidCredentialsException.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted."));
        if (!user.password.equals(password)) return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
        current = user;
        return signedIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user = new FirebaseUser(newUid());
        Exception e = register(user, email, password);
        if (e != null) return Tasks.forException(e);
        current = user;
        return signedIn(user);
    }

    public synchronized void signOut() { current = null; }

    /** Gives the user this email and password, or says why not. */
    synchronized Exception register(FirebaseUser user, String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        // A malformed email and a short password give a plain FirebaseException here. Firebase
        // Auth uses FirebaseAuthInvalidCredentialsException and FirebaseAuthWeakPasswordException.
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new FirebaseException("The email address is badly formatted.");
        if (password.length() < 6) return new FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]");
        if (accounts.containsKey(key)) return new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
        user.email = email.trim();
        user.password = password;
        accounts.put(key, user);
        return null;
    }

    private static String newUid() { return UUID.randomUUID().toString().replace("-", "").substring(0, 28); }

    static Task<AuthResult> signedIn(FirebaseUser user) { return Tasks.forResult(() -> user); }
}
