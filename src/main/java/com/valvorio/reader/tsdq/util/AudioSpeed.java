/*
 * Declares an empty public utility class with no members.
 */
package com.valvorio.reader.tsdq.util;

public class AudioSpeed {
}
