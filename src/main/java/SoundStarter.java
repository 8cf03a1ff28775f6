class SoundStarter
        extends Thread {

    private final int requestId;
    private final int startId;

    SoundStarter(int id) {
        this.startId = id;
        this.requestId = this.startId;
    }

    public final void run() {
        synchronized (SoundManager.getLock()) {
            if (SoundManager.isBusy()) {
                try {
                    SoundManager.getLock().wait();
                } catch (InterruptedException e) {
                }
            }
        }
        
        SoundManager.setBusy(true);
        SoundManager.setLooping(SoundManager.isRequestLoop());
        SoundManager.setPendingId(SoundManager.getRequestId());
        SoundManager.getPlayerTypes()[SoundManager.getRequestId()] = SoundManager.getRequestType();
        SoundManager.playPending();
        
        SoundManager.setBusy(false);
        SoundManager.setPlayThread(null);
    }
}
