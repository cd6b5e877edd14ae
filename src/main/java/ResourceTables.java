public final class ResourceTables {
public static short[] primaryShorts = {};public static byte[] primaryBytes = {};
public static short[] secondaryShorts = {};public static byte[] secondaryBytes = {};
}
