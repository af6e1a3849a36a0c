// Build tool (run by tools/aapt.sh): writes string_resource_ids.bin from the R.java that aapt made, for
// stringres.StringResources: an int32 count, then per string resource its id and the hashCode of
// its name (the key the string tables use), all little-endian int32 as SerializedData reads them.
// Run after aapt: java tools/StringResourceIds.java <R.java> <output .bin>
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringResourceIds {
    public static void main(String[] args) throws Exception {
        String r = Files.readString(Path.of(args[0]));
        int start = r.indexOf("public static final class string {");
        int end = r.indexOf("public static final class", start + 1);
        String body = r.substring(start, end < 0 ? r.length() : end);
        Matcher m = Pattern.compile("public static final int (\\w+)=0x([0-9a-fA-F]+);").matcher(body);
        List<int[]> pairs = new ArrayList<>();
        while (m.find()) {
            pairs.add(new int[]{(int) Long.parseLong(m.group(2), 16), m.group(1).hashCode()});
        }
        pairs.sort((a, b) -> Integer.compare(a[0], b[0]));
        ByteBuffer out = ByteBuffer.allocate(4 + pairs.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(pairs.size());
        for (int[] p : pairs) {
            out.putInt(p[0]).putInt(p[1]);
        }
        Files.write(Path.of(args[1]), out.array());
    }
}
