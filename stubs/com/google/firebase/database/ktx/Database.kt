// Stand-in for firebase-database-ktx (not served): Firebase.database on the real com.google.firebase.ktx.Firebase.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
