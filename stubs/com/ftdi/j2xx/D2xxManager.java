// Stand-in for FTDI's D2XX manager (com.ftdi.j2xx, not served by any registry): the app only
// declares and catches its checked D2xxException.
package com.ftdi.j2xx;

public class D2xxManager {

    public static class D2xxException extends Exception {
    }
}
