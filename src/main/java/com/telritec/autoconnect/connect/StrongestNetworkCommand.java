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
     * bulkCommand must be called first. Each call returns a new list: the commands passed to
     * bulkCommand, then addCommands.
     */
    public List<IConnectionCommand> getCommands() {
        List<IConnectionCommand> commands = new ArrayList<>(bulkCommands);
        commands.addAll(addCommands);
        return commands;
    }

}
