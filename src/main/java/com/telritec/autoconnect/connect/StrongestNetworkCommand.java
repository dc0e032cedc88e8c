package com.telritec.autoconnect.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance, so the bulk list and the added commands persist across callers until
 * they are replaced or cleared.
 */
public enum StrongestNetworkCommand {
    INSTANCE;
    private List<IConnectionCommand> bulkCommands;
    private List<IConnectionCommand> addCommands = new ArrayList<>();

    public void addCommand(IConnectionCommand command) {
        addCommands.add(command);
    }

    public void clearAddCommands() {
        addCommands = new ArrayList<>();
    }

    protected void bulkCommand(ArrayList<IConnectionCommand> connectionCommands) {
        bulkCommands = connectionCommands;
    }

    /**
     * bulkCommand must be called first. The list returned is the one passed to bulkCommand, and
     * each call appends addCommands to it again.
     */
    public List<IConnectionCommand> getCommands() {
        bulkCommands.addAll(addCommands);
        return bulkCommands;
    }

}
