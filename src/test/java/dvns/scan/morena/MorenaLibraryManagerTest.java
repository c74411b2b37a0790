/*
 * Exercises the MorenaLibraryManager lock from the test thread and from pool threads run through
 * CompletableFuture: who may hold and release it, and which lock changes its listeners hear.
 * @After frees a lock the test thread still holds, so a failing test does not leave it taken.
 */
package dvns.scan.morena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class MorenaLibraryManagerTest
{
    private final MorenaLibraryManager _manager = MorenaLibraryManager.manager();

    @After
    public void release() throws Exception
    {
        if (_manager.hasLock())
            _manager.releaseLock();
    }

    /**
     * Returns the exception releaseLock throws and fails the test if it returns normally; the
     * trailing return only satisfies the compiler.
     */
    private static Exception releaseFails(MorenaLibraryManager m)
    {
        try
        {
            m.releaseLock();
        }
        catch (Exception e)
        {
            return e;
        }
        fail("released");
        return null;
    }

    @Test
    public void oneThreadHoldsTheLockAndOnlyItReleasesIt() throws Exception
    {
        // Releasing with no lock held is an error; obtaining twice on one thread succeeds both
        // times.
        assertEquals("There is not a lock on the Morena Library", releaseFails(_manager).getMessage());
        assertTrue(_manager.obtainLock());
        assertTrue(_manager.obtainLock());
        assertTrue(_manager.hasLock());

        // get() rethrows an assertion failure from the other thread inside an ExecutionException,
        // so it fails this test.
        CompletableFuture.runAsync(() -> {
            assertFalse(_manager.obtainLock());
            assertFalse(_manager.hasLock());
            assertEquals("A different thread owns the lock", releaseFails(_manager).getMessage());
        }).get();

        // One release frees the lock despite two obtains, so obtains are not counted, and another
        // thread can then take and free it.
        _manager.releaseLock();
        assertFalse(_manager.hasLock());
        CompletableFuture.runAsync(() -> {
            assertTrue(_manager.obtainLock());
            try
            {
                _manager.releaseLock();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }).get();
    }

    @Test
    public void listenersHearEachLockChangeOnTheEventThread() throws Exception
    {
        List<MorenaLibraryManagerEvent> heard = new CopyOnWriteArrayList<MorenaLibraryManagerEvent>();
        List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
        MorenaLibraryUseListener l = e -> {
            heard.add(e);
            onEventThread.add(SwingUtilities.isEventDispatchThread());
        };
        // A listener is added once; adding it again returns false.
        assertTrue(_manager.addLibraryManagerEventListener(l));
        assertFalse(_manager.addLibraryManagerEventListener(l));
        try
        {
            _manager.obtainLock();
            _manager.obtainLock();
            _manager.releaseLock();
            // Listeners run on the event thread, so an empty invokeAndWait lets the events posted
            // so far be delivered before checking.
            SwingUtilities.invokeAndWait(() -> { });
        }
        finally
        {
            assertTrue(_manager.removeLibraryManagementEventListener(l));
        }
        _manager.obtainLock();
        _manager.releaseLock();
        SwingUtilities.invokeAndWait(() -> { });

        // IDs run on by one, locked+1 being unlocked, so the holder's second obtain raised no
        // event; the obtain and release after removal took the next two IDs but were not heard.
        assertEquals(2, heard.size());
        assertEquals("[true, true]", onEventThread.toString());
        MorenaLibraryManagerEvent locked = heard.get(0), unlocked = heard.get(1);
        assertEquals(MorenaLibraryManagerEvent.TYPE.LOCKED, locked.getEventType());
        assertTrue(locked.isInUse());
        assertFalse(locked.wasInUse());
        assertSame(Thread.currentThread(), locked.inUseBy());
        assertEquals(MorenaLibraryManagerEvent.TYPE.UNLOCKED, unlocked.getEventType());
        assertEquals(locked.getEventID() + 1, unlocked.getEventID());
        assertFalse(unlocked.isInUse());
        assertTrue(unlocked.wasInUse());
        assertSame(Thread.currentThread(), unlocked.wasInUseBy());
        assertEquals(unlocked.getEventID() + 2, _manager.lastEvent().getEventID());
    }
}
