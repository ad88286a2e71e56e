package app.aggregate;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * readRows passes rows, as column-to-value string maps, to a block and returns its result.
 */
public interface FileRowSource {
   String getId();

   Set<String> getColumns();

   <T> T readRows(Path path, Function1<? super Sequence<? extends Map<String, String>>, ? extends T> block);
}
