/*
 * Bluetooth operations a host activity provides; ScanFragment calls btDisconnect before each
 * search.
 */
package ru.lanlavex.dedalcontrol;

interface DedalBtController {
    boolean btConnect();
    boolean sendCmd(String cmd);
    boolean sendBalTable();
    void sendData(String data);
    void btDisconnect();
}
