/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.hod5sslight;

class XPolicyInfo$1 {}
