/*
 * Wraps one firmware package as a command with CLA 'p', INS 0x88, and P1 set to 1, 2 or 3 for the
 * first, other or last package.
 */
package com.welbera.keypos;

public class UpdateFirmware extends Command {
    public enum PackageState {
        FirstPackage, OtherPackage, LastPackage
    }

    public UpdateFirmware(PackageState flag, byte[] data) {
        cla = (byte) 'p';
        ins = (byte) 0x88;
        p1 = (byte) ((flag == PackageState.FirstPackage) ? 1
                : (flag == PackageState.LastPackage) ? 3 : 2);
        p2 = (byte) 0x00;
        sendData = data;
        le = 0;
    }

}
