package com.valsaria.chariot.server.core;

/**
 * This class is a singleton that should be used to contain
 * global server settings that may be used in disparate classes.
 *
 */
public class ServerSettings 
{
    private static ServerSettings instance = null;
    
    private boolean debugModeEnabled = false;
    
    /**
     * @return The single running instance of the settings.
     */
    public static ServerSettings getInstance()
    {
        // Lazy creation without synchronization; concurrent first calls can each create an
        // instance.
        if (instance == null)
        {
            instance = new ServerSettings();
        }
        
        return instance;
    }
    
    /**
     * @return the debugModeEnabled
     */
    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }
    /**
     * @param debugModeEnabled the debugModeEnabled to set
     */
    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }
}
