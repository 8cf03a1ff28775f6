public final class SaveData {

       public byte type;
       public byte tier;
       public byte spawnRate;
       public byte rank;
       public boolean active;
       public byte lives;
       public int progress;
       public short[] cells;
       public int offsetX, offsetY;
       public byte state;
       public int targetId;
       public int spriteId;
       public byte variant;
       public byte stage;
       public byte flags;
       public byte energy;
       public byte[] scratch;
       public byte level;
       public byte[] tempBuf;
       public byte[] extraBytes;
       public byte[] auxBytes;

       public SaveData(byte data[])
       {
                     active = false;

                     state = 0;
                     lives = 0;

                     type       = data[0];
                     offsetX    = data[1] * 16;
                     offsetY    = data[2] * 16;
                     variant    = data[3];
                     progress    = data[4] * 100;

                     level       = data[5];
                     stage       = data[6];
                     tier       = data[7];
                     energy       = data[8];
       }

       public final boolean advance(int slowdown, int speed, int offset, int netLevel)
       {
                     int prevLevel = progress;
                     int divisor = (100 - (20 * (progress / 100 - netLevel)));

                     if(divisor < 10)
                     {
                            divisor = 10;
                     }

                     progress += ((((speed * slowdown) / 100) + offset) * divisor) / 100;

                     if(progress > 9900)
                     {
                            progress = 9900;
                     }

                     return (prevLevel / 100 != progress / 100);
       }

       public final byte[] toBytes()
       {
                     byte nouts[] = new byte[28];

                     nouts[0] = type;
                     nouts[1] = (byte)(offsetX / 16);
                     nouts[2] = (byte)(offsetY / 16);
                     nouts[3] = flags;
                     nouts[5] = state;
                     nouts[6] = active ? ((byte)1) : ((byte)0);
                     nouts[7] = energy;
                     System.arraycopy(GraphicsManager.intToBytes(spriteId), 0, nouts, 8, 4);
                     System.arraycopy(GraphicsManager.intToBytes(targetId), 0, nouts, 12, 4);
                     System.arraycopy(GraphicsManager.intToBytes(progress), 0, nouts, 16, 4);

                     return nouts;
       }

       public final void readFrom(byte inpos[], int i, byte v, BattleScreen pwm)
       {
                     if(inpos[i + 6] == (byte)1)
                     {
                            active = true;
                     }

                     progress = GraphicsManager.bytesToInt(inpos[i + 16], inpos[i + 17], inpos[i + 18], inpos[i + 19]);

                     if(v == (byte)2)
                     {
                            type       = inpos[i];
                            offsetX    = inpos[i + 1] * 16;
                            offsetY    = inpos[i + 2] * 16;
                            flags       = inpos[i + 3];
                            state       = inpos[i + 5];
                            energy       = inpos[i + 7];

                            cells = pwm.getUnitStats(type, progress / 100);

                            spriteId = GraphicsManager.bytesToInt(inpos[i + 8], inpos[i + 9], inpos[i + 10], inpos[i + 11]);
                            targetId = GraphicsManager.bytesToInt(inpos[i + 12], inpos[i + 13], inpos[i + 14], inpos[i + 15]);
                     }
       }


}
