/**
 * Holds the shared fonts and options and loads the options from the record store with the empty
 * name. On first run it creates the store and writes two identical 429-byte records, with bytes 3
 * and 4 set to 1. On later runs it copies bytes 0 to 5 of record 2 into version, unlocked, flags,
 * difficulty, speed and muted. Both font fields refer to the same BitmapFont, which therefore
 * receives both adjustSpacing(-1) calls.
 */
public final class Settings {

   public BitmapFont primaryText;
   public BitmapFont secondaryText;

   public byte mode;
   public byte state = 0;
   public String[] names;

   public byte difficulty = 1;
   public byte speed = 1;
   
   public byte version;
   public byte flags = 0;
   public byte unlocked;   
   public byte stage = 1;
   public byte muted = 0;

   public Settings() {
      primaryText = new BitmapFont("", 0);
      secondaryText = primaryText;
      primaryText.adjustSpacing(-1);
      secondaryText.adjustSpacing(-1);
      loadOrCreate();
      this.state = 0;
   }

   public final void loadOrCreate() {
      if (!StorageUtil.storeExists("")) {
         final byte[] data = new byte[429];
         flags = 0;
         unlocked = 0;
         stage = 1;
         data[1] = unlocked;
         data[2] = flags;
         data[3] = 1;
         data[4] = 1;
         StorageUtil.createStore("");
         StorageUtil.addRecord("", data);
         StorageUtil.addRecord("", data);
         return;
      }
      final byte[] data = StorageUtil.readRecord("", 2);
      if (data != null) {
         version = data[0];
         unlocked = data[1];
         flags = data[2];
         difficulty = data[3];
         speed = data[4];
         muted = data[5];
      }
   }
}
