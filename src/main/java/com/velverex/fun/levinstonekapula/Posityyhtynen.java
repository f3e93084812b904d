/*
 * Holds one named position as read by MemoryEngine.ReadNameMemoryFile.
 */
package com.velverex.fun.levinstonekapula;

public class Posityyhtynen {
    String name = "";
    double posLatt = 0.0;
    double posLong= 0.0;
}
