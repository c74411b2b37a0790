/*
 * Immutable record of one lock change: its kind, an increasing ID, and the lock state and owning
 * thread both after the change and as the previous event recorded them. Only same-package code can
 * construct it.
 */
package dvns.scan.morena;

public class MorenaLibraryManagerEvent
{
    public enum TYPE
    {
        LOCKED,
        UNLOCKED,
        OTHER
    }
    
    private TYPE _eventType;
    private long _event;
    private boolean _inUse;
    private boolean _lastInUse; 
    private Thread _inUseBy;
    private Thread _lastInUseBy;
    
    MorenaLibraryManagerEvent(TYPE type, long id, boolean inUse, boolean lastInUse, Thread by, Thread lastBy)
    {
        _eventType = type;
        _event = id;
        
        _inUse = inUse;
        _lastInUse = lastInUse;
        _inUseBy = by;
        _lastInUseBy = lastBy;
    }
    
    public TYPE getEventType() {return _eventType;}
    public long getEventID() {return _event;}
    
    public boolean isInUse(){return _inUse;}
    
    public boolean wasInUse(){return _lastInUse;}
    
    public Thread inUseBy(){return _inUseBy;}
    
    public Thread wasInUseBy(){return _lastInUseBy;}
    
    @Override
    public String toString()
    {
        StringBuilder b= new StringBuilder();
        b.append("MorenaLibraryManagerEvent(");
        b.append(_eventType);
        b.append(",");
        b.append(_event);
        b.append(",");
        b.append(_inUse);
        b.append(",");
        b.append(_lastInUse);
        b.append(",");
        b.append("[");
        // Each thread prints as id:name inside brackets, or as null when no thread holds the lock.
        b.append(_inUseBy == null ? "null" : _inUseBy.getId() + ":" + _inUseBy.getName());
        b.append("]");
        b.append(",");
        b.append("[");
        b.append(_lastInUseBy == null ? "null" : _lastInUseBy.getId() + ":" + _lastInUseBy.getName());
        b.append("]");
        b.append(");");
        return b.toString();
    }
}
