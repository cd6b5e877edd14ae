/**
 * The screen size. TowerCanvas measures it; the other screens read it.
 */
public final class Display2 {
   public static int screenWidth;
   public static int screenHeight;
}
