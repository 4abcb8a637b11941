package com.rentavia.AX_DSP;

/**
 * One command for the DSP: written as [command, length, data...].
 */
public class DspCommand {

    private DSP_COMMANDS command = DSP_COMMANDS.DSP_COMMAND_NONE;
    private byte[] data = new byte[0];

    public DspCommand() {
    }

    public DspCommand(DSP_COMMANDS command) {
        this.command = command;
    }

    // A new command starts with no data
    public void SetCommand(DSP_COMMANDS command) {
        this.command = command;
        this.data = new byte[0];
    }

    public void SetData(byte[] data, int length) {
        this.data = java.util.Arrays.copyOf(data, length);
    }

    // A single data byte
    public void SetData(int value) {
        this.data = new byte[]{(byte) value};
    }

    public byte[] GetBytes() {
        byte[] bytes = new byte[data.length + 2];
        bytes[0] = (byte) command.ordinal();
        bytes[1] = (byte) data.length;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }
}
