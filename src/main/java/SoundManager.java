import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static boolean flashEnabled = true;
    private static Player[] players;
    private static int wavSlot = -1;
    private static int midiSlot = -1;
    private static int pendingId;
    private static boolean looping;
    private static byte[] playerTypes;
    private static SoundManager instance;
    private static Display display;
    private static int requestId;
    private static byte requestType;
    private static boolean requestLoop;
    private static Thread playThread;
    private static Object lock = new Object();
    private static boolean busy = false;

    protected SoundManager(short count, Display mainDisplay) {
        players = new Player[count];
        display = mainDisplay;
        playerTypes = new byte[count];
        loadSettings();
        instance = this;
    }

    public static final synchronized void createPlayer(int soundId, byte type) {
        try {
            switch (type) {
                case 0: // MIDI Type
                    players[soundId] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + soundId + ".mid"), "audio/midi");
                    break;
                case 1: // WAV Type
                    players[soundId] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + soundId + ".wav"), "audio/x-wav");
                    break;
            }
        } catch (Exception e) {
        }
    }

    private static final synchronized void stopPlayer(Player player) {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    private static final void stopPlayerNow(Player player) {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    private static final synchronized void closePlayer(Player player) {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void playSound(int soundId, boolean loop) {
        if (soundEnabled) {
            queuePlay(soundId, loop, (byte) 0);
        }
    }

    public static final void queuePlay(int id, boolean loop, byte type) {
        if (soundEnabled) {
            requestId = id;
            requestLoop = loop;
            requestType = type;
            if (playThread == null) {
                playThread = new SoundStarter(id);
                playThread.start();
            }
        }
    }

    public static final synchronized void stopSlot(int slotIndex) {
        try {
            if (slotIndex != -1) {
                switch (playerTypes[slotIndex]) {
                    case 0: // MIDI Type
                        if (midiSlot == slotIndex) {
                            stopPlayer(players[midiSlot]);
                            stopPlayerNow(players[midiSlot]);
                            closePlayer(players[midiSlot]);
                            midiSlot = -1;
                        }
                        break;
                    case 1: // WAV Type
                        if (wavSlot == slotIndex) {
                            stopPlayer(players[wavSlot]);
                            stopPlayerNow(players[wavSlot]);
                            closePlayer(players[wavSlot]);
                            wavSlot = -1;
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    public static final synchronized void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                stopSlot(i);
            }
        }
    }

    public static final void vibrate() {
        if (vibrationEnabled) {
            try {
                display.vibrate(500);
            } catch (Exception e) {
            }
        }
    }

    public static final void flashBacklight() {
        if (flashEnabled) {
            display.flashBacklight(10000);
        }
    }

    private static final void loadSettings() {
        if (StoreUtil.storeExists("GameEffect")) {
            byte[] soundData = StoreUtil.readRecord("GameEffect", 1);
            byte[] vibrationData = StoreUtil.readRecord("GameEffect", 2);
            setSoundEnabled(soundData[0] != 0);
            setVibrationEnabled(vibrationData[0] != 0);
        } else {
            StoreUtil.createStore("GameEffect");
            StoreUtil.addRecord("GameEffect", new byte[]{1});
            StoreUtil.addRecord("GameEffect", new byte[]{1});
        }
    }

    public static final void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled) {
        StoreUtil.setRecord("GameEffect", 1, new byte[]{(byte) (enabled ? 1 : 0)});
        soundEnabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean enabled) {
        StoreUtil.setRecord("GameEffect", 2, new byte[]{(byte) (enabled ? 1 : 0)});
        vibrationEnabled = enabled;
    }

    public static final synchronized void playPending() {
        stopSlot(midiSlot);
        stopSlot(wavSlot);
        switch (playerTypes[pendingId]) {
            case 0: // MIDI Type
                midiSlot = pendingId;
                break;
            case 1: // WAV Type
                wavSlot = pendingId;
                break;
        }
        if (players[pendingId] == null || players[pendingId].getState() == Player.CLOSED) {
            createPlayer(pendingId, playerTypes[pendingId]);
        }
        if (players[pendingId] != null) {
            if (players[pendingId].getState() != Player.PREFETCHED) {
                try {
                    players[pendingId].prefetch();
                } catch (Exception e) {
                }
            }
            if (looping) {
                players[pendingId].setLoopCount(-1);
            } else {
                players[pendingId].setLoopCount(1);
            }
            try {
                players[pendingId].setMediaTime(0L);
            } catch (Exception e) {
            }
            try {
                players[pendingId].start();
            } catch (Exception e) {
            }
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // Accessor Methods
    static final boolean isBusy() {return busy;}
    static final Object getLock() {return lock;}
    static final void setBusy(boolean value) {busy = value;}
    static final boolean isRequestLoop() {return requestLoop;}
    static final void setLooping(boolean value) {looping = value;}
    static final int getRequestId() {return requestId;}
    static final void setPendingId(int value) {pendingId = value;}
    static final byte[] getPlayerTypes() {return playerTypes;}
    static final byte getRequestType() {return requestType;}
    static final void setPlayThread(Thread value) {playThread = value;}
}
