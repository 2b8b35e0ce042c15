import com.atlassian.platform.pomcheck.VersionPropertyValidator;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Checks the version-properties block of the POM file named on the command line, for example:
 * java -cp 002_pomcheck/target/classes 002_pomcheck/example/CheckPom.java pom.xml
 */
public class CheckPom {

    /**
     * args[0] must name the POM; it is parsed with the default, namespace-unaware
     * DocumentBuilderFactory.
     */
    public static void main(String[] args) throws Exception {
        Document pom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        VersionPropertyValidator validator = new VersionPropertyValidator(pom);

        // The count is 0 when the block is missing or repeated.
        System.out.println("version property blocks: " + validator.getVersionPropertyBlockCount());
        List<String> problems = validator.validateProperties();
        if (problems.isEmpty()) {
            System.out.println("no problems found");
        }
        problems.forEach(System.out::println);
    }
}
