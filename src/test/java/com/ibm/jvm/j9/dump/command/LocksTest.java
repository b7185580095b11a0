/*
 * Checks the lock and deadlock commands on dumps written from the README example, where main and
 * worker each own a monitor the other waits to enter and hung waits on main's. Each test writes
 * its own dump, some from an edited description.
 */
package com.ibm.jvm.j9.dump.command;

import static com.ibm.jvm.j9.dump.ConsoleRun.commands;
import static com.ibm.jvm.j9.dump.ConsoleRun.dump;
import static com.ibm.jvm.j9.dump.ConsoleRun.example;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** dis ls, dis lo and deadlock on the README's example: t1 and t2 deadlocked, t3 hung on them. */
public class LocksTest {

    @Test
    public void disLsShowsMonitorsWithWaitersAndOwners() throws Exception {
        // This test reads an elf32be dump; the others read elf64le ones.
        String out = commands(dump(example(), "elf32be"), "dis os", "dis ls");
        assertTrue(out, out.contains("System Monitors....\n\naccountLock @ 0x4000  object 0x100000 (demo/Account)\n"
                + "Threads waiting to enter:\n  0x2100 worker\n  0x2200 hung\n"
                + "Threads waiting to be notified:\n  0x3300 gc-native\n"
                + "Owned by thread:\n  0x2000 main (state Blocked, waiting for monitor 0x4100)\n"));
        assertTrue(out, out.contains("objectLock @ 0x4100  object 0x100020 (java/lang/Object)\n"
                + "Threads waiting to enter:\n  0x2000 main\nOwned by thread:\n  0x2100 worker"));
    }

    @Test
    public void disLoShowsLockedObjectsWithTheirOwners() throws Exception {
        String out = commands(dump(example(), "elf64le"), "dis lo", "dis os", "dis lo");
        // dis lo is refused until dis os has run.
        assertTrue(out, out.contains("\"Dis os\" needs to be run before this command!"));
        assertTrue(out, out.contains("demo/Account @ 0x100000\nLocked by thread:\n  0x2000 main"));
        assertTrue(out, out.contains("java/lang/Object @ 0x100020\nLocked by thread:\n  0x2100 worker"));
    }

    @Test
    public void deadlockReportsTheCycleAndTheHungThread() throws Exception {
        String out = commands(dump(example(), "elf64le"), "dis os", "deadlock");
        // main owns the monitor of 0x100000 and waits on 0x4100, which worker owns, while worker
        // waits on 0x4000: a cycle of two.
        assertTrue(out, out.contains("Thread 0x2000 (main) is participating in a deadlock with 1 other thread(s).\n"
                + " It is trying to obtain a lock on object 0x100020 using monitor 0x4100\n\n"
                + "The other participating thread(s): \n\t\t0x2100   (worker)\n\n"
                + "Thread 0x2000 has locks on the following objects:\n\tdemo/Account@0x100000\n"));
        assertTrue(out, out.contains("Thread 0x2100 (worker) is participating in a deadlock with 1 other thread(s).\n"
                + " It is trying to obtain a lock on object 0x100000 using monitor 0x4000"));
        // hung waits on monitor 0x4000 of the cycle but owns no monitor in it, so it is reported
        // as hung rather than participating.
        assertTrue(out, out.contains("Thread 0x2200 (hung) \n\t has become hung on a deadlock between two (or more) other threads.\n"
                + " It is trying to obtain a lock on object 0x100000 using monitor 0x4000"));
        assertFalse(out.contains("No deadlocks detected"));
    }

    @Test
    public void blockedThreadsWithoutACycleAreNoDeadlock() throws Exception {
        // Letting worker run breaks the cycle while main stays blocked, which must still count as
        // no deadlock.
        String noCycle = example().replace("thread t2 0x2100 worker Blocked monitor=m1", "thread t2 0x2100 worker Running");
        String out = commands(dump(noCycle, "elf64le"), "dis os", "deadlock");
        assertTrue(out, out.contains("\n\tNo deadlocks detected\n"));
        assertFalse(out, out.contains("participating"));
    }

    @Test
    public void noBlockedThreadIsNoDeadlock() throws Exception {
        // Every Blocked state in the description becomes Runnable, so no thread is blocked.
        String out = commands(dump(example().replace("Blocked", "Runnable"), "elf64le"), "dis os", "deadlock");
        assertTrue(out, out.contains("\n\tNo deadlocks detected\n"));
    }
}
