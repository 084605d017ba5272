// Stand-in for Cloud Firestore (com.google.firebase.firestore), a server this host cannot reach:
// see FirebaseFirestore.java for the small document store it reads.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public enum Code {
        PERMISSION_DENIED,
        UNAUTHENTICATED,
        UNAVAILABLE
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
