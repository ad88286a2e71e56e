/*
 * Connector provider contract that finds files for a given path and returns a Recognition for one
 * path.
 */
package app.aggregate;

import com.altatix.dataengineering.connector.Recognition;

import java.nio.file.Path;
import java.util.List;

public interface FileRelationScanner extends ConnectorProvider {
   List<Path> findFiles(Path path);

   Recognition recognize(Path path);
}
