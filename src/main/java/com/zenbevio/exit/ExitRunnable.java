/*
 * Ends the whole process with exit status zero when run; ExitHelper posts it to the main thread.
 */
package com.zenbevio.exit;

final class ExitRunnable implements Runnable {
    @Override
    public void run(){
        System.exit(0);
    }
}
