/*
 * Receives each lock-change event, delivered by the manager on the Swing event thread.
 */
package dvns.scan.morena;

public interface MorenaLibraryUseListener
{
    public void MorenaLibraryUsageChange(MorenaLibraryManagerEvent event);
}
