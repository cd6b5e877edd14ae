/*
 * Reads the resource whole, decodes it as UTF-8 and fills the key-to-text table that get reads; a
 * missing resource or any other failure leaves the table empty.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's texts, read once from the UTF-8 resource /lang.txt of KEY=text lines.
 */
final class TextEngine {
   private Hashtable texts = new Hashtable();

   public TextEngine() {
      try {
         InputStream in = this.getClass().getResourceAsStream("/lang.txt");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         int b;
         while((b = in.read()) != -1) {
            bytes.write(b);
         }

         in.close();
         String all = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         while(start < all.length()) {
            // The last line may lack a newline; a CR before the newline ends up in the text, where
            // the trim removes it.
            int end = all.indexOf('\n', start);
            if (end == -1) {
               end = all.length();
            }

            String line = all.substring(start, end);
            int equals = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped, and a repeated key keeps its
            // last text.
            if (equals > 0) {
               this.texts.put(line.substring(0, equals), line.substring(equals + 1).trim());
            }
            start = end + 1;
         }
      } catch (Exception e) {
      }
   }

   public String get(String key) {
      return (String)this.texts.get(key);
   }
}
