// Stand-in for Firebase Authentication's AuthResult: the outcome of a sign-in or sign-up; the app
// reads only whether the task succeeded.
package com.google.firebase.auth;

public interface AuthResult {
}
