/*
 * Guards shared use of the Morena scanning library with one process-wide, thread-owned lock and
 * tells registered listeners each time it is taken or released. Lock state, the event counter and
 * the listener list each have their own monitor. A lock change creates its event while holding the
 * lock monitor, then delivers it after leaving it, on the Swing event thread, to a snapshot of the
 * listeners. Callers pair obtainLock, whose false result means another thread holds it, with
 * releaseLock from the owning thread.
 */
package dvns.scan.morena;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import dvns.scan.morena.MorenaLibraryManagerEvent.TYPE;

public class MorenaLibraryManager
{
    //only one thread at a time may hold the lock on the library;
    //the holding thread may lock again, and listeners are told of every lock change

    public static MorenaLibraryManager manager()
    {
        return _singleton;
    }
    
    private static final MorenaLibraryManager _singleton = new MorenaLibraryManager();
    
    /**
     * Field initialisers, including the three monitors, run before this body, so the nested
     * locking here is valid. The seed event has ID Long.MIN_VALUE and shows no lock.
     */
    private MorenaLibraryManager()
    {
        synchronized (LIBLOCK)
        {
            synchronized (LISTENERLOCK)
            {
                synchronized (EVENTLOCK)
                {
                    _inUse = false;
                    _inUseBy = null;
                    _listeners = new ArrayList<MorenaLibraryUseListener>();
                    
                    _eventID = Long.MIN_VALUE;
                    _lastEvent = new MorenaLibraryManagerEvent(TYPE.OTHER, _eventID++, _inUse, _inUse, _inUseBy, _inUseBy);
                }
            }
        }
    }
    
    private final Object LIBLOCK = new Object();
    private boolean _inUse;
    private Thread _inUseBy;
    
    public boolean obtainLock()
    {
        return obtainLock(Thread.currentThread());
    }
    
    /**
     * Succeeds when the lock is free or already held by t. A repeat by the holder sends no event
     * and is not counted, so one releaseLock frees it however many obtains came first. Taking the
     * lock for another thread means only that thread can release it, since release checks the
     * current thread.
     */
    public boolean obtainLock(final Thread t)
    {
        boolean result = false;
        MorenaLibraryManagerEvent event = null;
        synchronized (LIBLOCK)
        {
            if (!_inUse)
            {
                _inUse = true;
                _inUseBy = t;
                result = true;
                event = createEvent(TYPE.LOCKED, _inUse, _inUseBy);
            }
            else if( _inUseBy == t)
                result = true;
        }

        // Listeners are called outside LIBLOCK and later, so the manager's state may have moved on
        // by then; the event carries the state at the change.
        if (event != null)
            notify(event, getListenersToNotify());
        
        return result;
    }
    
    private void notify(final MorenaLibraryManagerEvent event, final ArrayList<MorenaLibraryUseListener> listeners)
    {
        // The locking thread does not wait for listeners; every listener in the snapshot gets the
        // same event object.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                for (MorenaLibraryUseListener l : listeners)
                    l.MorenaLibraryUsageChange(event);
            }
        });
    }
    
    public boolean hasLock()
    {
        boolean result = 	false;
        synchronized (LIBLOCK)
        {
            if (!_inUse)
                result = false;
            else if (_inUseBy == Thread.currentThread())         
                result = true;
        }
        return result;
    }
    
    public void releaseLock() throws Exception
    {
        Exception e = null;
        MorenaLibraryManagerEvent event = null;
        synchronized (LIBLOCK)
        {
            // hasLock re-enters LIBLOCK, which Java monitors allow. On failure no event is made,
            // and the exception is thrown only after the monitor is left.
            if (!hasLock())
            {
                if (!_inUse)
                    e = new Exception("There is not a lock on the Morena Library");
                else
                    e = new Exception("A different thread owns the lock");
            }
            else
            {
                _inUse = false;
                _inUseBy = null;
                event = createEvent(TYPE.UNLOCKED, _inUse, _inUseBy);
            }
        }
        if (e != null)
            throw e;
        
        if (event != null)
            notify(event, getListenersToNotify());
        
    }
    
    //==========================================================
    
    private final Object EVENTLOCK = new Object();
    private long _eventID;
    private MorenaLibraryManagerEvent _lastEvent;
    
    /**
     * Both callers hold LIBLOCK here, so events get IDs in the order of the lock changes. IDs
     * pre-increment, so the first event after the seed gets Long.MIN_VALUE + 2. The was-values
     * come from the previous event.
     */
    private MorenaLibraryManagerEvent createEvent(TYPE type, boolean inUse, Thread by)
    {
        MorenaLibraryManagerEvent event = null;
        synchronized (EVENTLOCK)
        {
            MorenaLibraryManagerEvent last = _lastEvent;
            _eventID++;
            event = new MorenaLibraryManagerEvent(type, _eventID, inUse, last.isInUse(), by, last.inUseBy());
            _lastEvent = event; 
        }
        return event;
    }
    
    public MorenaLibraryManagerEvent lastEvent()
    {
        MorenaLibraryManagerEvent event = null;
        synchronized (EVENTLOCK)
        {
            event = _lastEvent;
        }
        return event;
    }
    
    //==========================================================
    
    private final Object LISTENERLOCK = new Object();
    private ArrayList<MorenaLibraryUseListener> _listeners;
    
    public boolean addLibraryManagerEventListener(MorenaLibraryUseListener l)
    {
        if (l == null)
            return false;
        
        boolean result = 	false;
        synchronized (LISTENERLOCK)
        {
            if (isListener(l))
                result = false;
            else
            {
                _listeners.add(l);
                result = true;
            }
        }
        return result;
    }
    
    public boolean removeLibraryManagementEventListener(MorenaLibraryUseListener l)
    {
        if (l == null)
            return false;
        
        boolean result = 	false;
        synchronized (LISTENERLOCK)
        {
            if (isListener(l))
            {
                _listeners.remove(l);
                result = !isListener(l);
            }
        }
        return result;
    }
    
    /**
     * Compares by identity, which is how addLibraryManagerEventListener refuses a second
     * registration of the same object.
     */
    public boolean isListener(MorenaLibraryUseListener l)
    {
        if (l == null)
            return false;
        
        boolean result = 	false;
        synchronized (LISTENERLOCK)
        {
            for (MorenaLibraryUseListener ll : _listeners)
            {
                if (ll == l)
                {
                    result = true;
                    break;
                }
            }
            
        }
        return result;
    }
    
    /**
     * The copy lets delivery loop on the event thread while listeners are added or removed, and it
     * fixes who hears this event.
     */
    private ArrayList<MorenaLibraryUseListener> getListenersToNotify()
    {
        ArrayList<MorenaLibraryUseListener> listeners = new ArrayList<MorenaLibraryUseListener>();
        synchronized (LISTENERLOCK)
        {
            listeners.addAll(_listeners);
        }
        return listeners;
    }
    
    
}
