/**
 * Holds one unit's state, built from a 9-byte template or restored from a 28-byte record. advance
 * raises progress, in which every 100 points is one level, and toBytes and readFrom share one
 * record layout. Positions are stored in the record divided by 16 and multiplied back on read.
 * readFrom with mode 2 also reloads the unit's stats from the battle for its type and level.
 */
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
                     // Template positions are scaled by 16, and progress by 100, so data[4] is the
                     // starting level.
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
                     int prevProgress = progress;
                     // Gains shrink by 20 percent for each level above netLevel and grow below it,
                     // with a floor of 10. E.g. progress 250, netLevel 1, speed 50, slowdown 100,
                     // offset 10: factor 80, gain (50+10)*80/100 = 48, progress 298, and the
                     // result is false.
                     int factor = (100 - (20 * (progress / 100 - netLevel)));

                     if(factor < 10)
                     {
                            factor = 10;
                     }

                     progress += ((((speed * slowdown) / 100) + offset) * factor) / 100;

                     // The cap keeps the level at most 99.
                     if(progress > 9900)
                     {
                            progress = 9900;
                     }

                     return (prevProgress / 100 != progress / 100);
       }

       public final byte[] toBytes()
       {
                     // Bytes 4 and 20 to 27 stay zero. Positions survive a round trip only as
                     // multiples of 16 whose quotient fits in a signed byte.
                     byte result[] = new byte[28];

                     result[0] = type;
                     result[1] = (byte)(offsetX / 16);
                     result[2] = (byte)(offsetY / 16);
                     result[3] = flags;
                     result[5] = state;
                     result[6] = active ? ((byte)1) : ((byte)0);
                     result[7] = energy;
                     // The three ints are stored big-endian at bytes 8, 12 and 16, matching the
                     // reads in readFrom.
                     System.arraycopy(GraphicsManager.intToBytes(spriteId), 0, result, 8, 4);
                     System.arraycopy(GraphicsManager.intToBytes(targetId), 0, result, 12, 4);
                     System.arraycopy(GraphicsManager.intToBytes(progress), 0, result, 16, 4);

                     return result;
       }

       public final void readFrom(byte data[], int offset, byte mode, BattleScreen battle)
       {
                     // Can only set active to true; a stored 0 leaves the current value.
                     if(data[offset + 6] == 1)
                     {
                            active = true;
                     }

                     progress = GraphicsManager.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);

                     if(mode == 2)
                     {
                            type       = data[offset];
                            offsetX    = data[offset + 1] * 16;
                            offsetY    = data[offset + 2] * 16;
                            flags       = data[offset + 3];
                            state       = data[offset + 5];
                            energy       = data[offset + 7];

                            // Uses the progress just read, so the stats match the restored level.
                            cells = battle.getUnitStats(type, progress / 100);

                            spriteId = GraphicsManager.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
                            targetId = GraphicsManager.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
                     }
       }


}
