// Stand-in for Cloud Firestore (com.google.firebase.firestore), a server this host cannot reach:
// see FirebaseFirestore.java for the small document store it reads.
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path, documentPath);
    }
}
