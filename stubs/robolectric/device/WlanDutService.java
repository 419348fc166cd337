/*
 * Stand-in for the device's DUT service (android.wifi.IWlanDutService). Transaction 1 takes a
 * command (the ordinal of WlanTest's DutId) and its data, and answers a String: NG for any command
 * but OD while the device is not open (OD opens it, CD closes it), the received and error frame
 * counts for RG and RE (the Java system properties dut.received and dut.errors, 0 when unset), OK
 * otherwise. It keeps the commands it was given, as "NAME data", in order.
 */
package device;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WlanDutService extends Binder {
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private boolean mOpen = false;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("android.wifi.IWlanDutService");
        String command = commandName(data.readInt());
        String argument = data.readString();
        commands.add(command + " " + argument);
        reply.writeString(answer(command));
        return true;
    }

    private String answer(String command) {
        if (!mOpen && !"OD".equals(command)) {
            return "NG";
        }
        switch (command) {
            case "OD":
                mOpen = true;
                return "OK";
            case "CD":
                mOpen = false;
                return "OK";
            case "RG":
                return System.getProperty("dut.received", "0");
            case "RE":
                return System.getProperty("dut.errors", "0");
            default:
                return "OK";
        }
    }

    private static String commandName(int ordinal) {
        try {
            return ((Enum<?>[]) Class.forName("com.sec.android.app.wlantest.WlanTest$DutId")
                    .getEnumConstants())[ordinal].name();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
