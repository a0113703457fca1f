/*
 * A no-argument hook, onResult, for signalling that some work finished.
 */
package com.talritra.soptohttp;

interface Callback {

    void onResult();
}
