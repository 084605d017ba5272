// Stand-in for Cloud Firestore (com.google.firebase.firestore), a server this host cannot reach.
// A small read-only document store on disk: the system property "firestore.dir" names its folder,
// and each document is the file <firestore.dir>/<collection>/<document>.properties holding the
// document's fields (field=value, UTF-8). No property set, or no such file: the document does not
// exist. A store that cannot be read (the folder is a file, an IO error) fails the task with
// FirebaseFirestoreException, code UNAVAILABLE. Listeners run on the main thread, as Firestore's.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
