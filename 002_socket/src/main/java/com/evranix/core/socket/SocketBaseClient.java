/*
 * Common state for framework-specific clients: the owning factory and the connect and close dates
 * and times. The dates and times are stored as strings and exposed through getters and setters, so
 * subclasses and callers can record and read them.
 */
package com.evranix.core.socket;

public abstract class SocketBaseClient
{
    protected SocketClientFactory factory;
    /**
     * These date and time fields stay null until something sets them, for example a subclass on
     * connect or close.
     */
    protected String connectDate;
    protected String connectTime;
    protected String closeDate;
    protected String closeTime;
    
    /**
     * Leaves factory null until factory(SocketClientFactory) is called.
     */
    public SocketBaseClient()
    {
        
    }
    
    public SocketBaseClient(SocketClientFactory factory)
    {
        this.factory = factory;        
    }
   
    public final void factory(SocketClientFactory factory)
    {
        this.factory = factory;
    }

    public SocketClientFactory factory()
    {
        return this.factory;
    }
    
    public String getConnectDate()
    {
        return connectDate;
    }

    public void setConnectDate(String connectDate)
    {
        this.connectDate = connectDate;
    }

    public String getConnectTime()
    {
        return connectTime;
    }

    public void setConnectTime(String connectTime)
    {
        this.connectTime = connectTime;
    }

    public String getCloseDate()
    {
        return closeDate;
    }

    public void setCloseDate(String closeDate)
    {
        this.closeDate = closeDate;
    }

    public String getCloseTime()
    {
        return closeTime;
    }

    public void setCloseTime(String closeTime)
    {
        this.closeTime = closeTime;
    }
    
    
}
