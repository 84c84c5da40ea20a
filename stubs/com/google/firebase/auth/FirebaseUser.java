// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseUser {
    private final String uid;
    volatile String email;
    volatile String password;
    private volatile String displayName;

    FirebaseUser(String uid) { this.uid = uid; }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public boolean isAnonymous() { return email == null; }

    /** An unsigned JWT ("alg":"none") whose payload names the user: {"sub":uid,"user_id":uid,"iat":..,"exp":..}. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Unlike Firebase Auth, whose token is signed by its servers, this one is built locally
        // and unsigned, and forceRefresh is ignored.
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(("{\"sub\":\"" + uid + "\",\"user_id\":\"" + uid + "\",\"iat\":" + now
                + ",\"exp\":" + (now + 3600) + "}").getBytes(StandardCharsets.UTF_8));
        return Tasks.forResult(new GetTokenResult(header + "." + body + "."));
    }

    /** Turns this guest into an email account, keeping its uid. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (!isAnonymous()) return Tasks.forException(new FirebaseException("User has already been linked to the given provider."));
        Exception e = FirebaseAuth.getInstance().register(this, credential.email, credential.password);
        return e != null ? Tasks.forException(e) : FirebaseAuth.signedIn(this);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // An unset name clears the stored one here; Firebase Auth leaves fields the request did
        // not set unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }
}
