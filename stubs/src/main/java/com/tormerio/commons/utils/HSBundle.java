// Stand-in for the app framework's notification payload, which can't be had: only a parameter type
// here, since no notification of this module carries data.
package com.tormerio.commons.utils;

public class HSBundle {
}
