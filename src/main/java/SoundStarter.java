class SoundStarter
        extends Thread {

    private final int requestId;
    private final int startId;

    SoundStarter(int id) {
        this.startId = id;
        this.requestId = this.startId;
    }

    public final void run() {
        if (SoundManager.isBusy()) {
            try {
                SoundManager.getLock().wait();
            } catch (InterruptedException e) {
            }
        }
        
        SoundManager.setBusy(true);
        SoundManager.setLooping(SoundManager.isRequestLoop());
        SoundManager.setPendingId(SoundManager.getRequestId());
        SoundManager.getPlayerTypes()[this.requestId] = SoundManager.getRequestType();
        SoundManager.playPending();
        
        SoundManager.setPlayThread(null);
        SoundManager.setBusy(false);
    }
}
