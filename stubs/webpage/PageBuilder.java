/*
 * Stand-in for the page builder of the web viewer bundle (lib/papaya.zip), which is not in the
 * tree: a plain builder written from its one caller, Create Webpage (Webpage.makeCommands and
 * doCreateWebpage). The build packs it as papaya/lib/papaya-builder.jar inside papaya.zip.
 *
 * It takes the arguments Create Webpage passes:
 *   -title T -footnote F -parameterfile P [-local] [-singlefile] [-atlas [XML]]
 *   -images IMG... [-surfaces SURF...]
 * (values may carry the literal quote characters the caller puts around them) and writes
 * build/index.html in its working folder: the title, the footnote, the parameters read from the
 * parameter file in a script block, and a link to each image and surface. Without -singlefile it
 * also copies the image and surface files into build/data/ under the names the parameter file
 * uses; with -singlefile they are referenced by name only. It holds no viewer and no viewer code.
 */
package webpage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageBuilder {
	private PageBuilder() {
	}

	public static void main(String[] args) throws IOException {
		String title = "", footnote = "", paramFile = null, atlas = null;
		boolean singleFile = false, useAtlas = false;
		List<String> images = new ArrayList<>(), surfaces = new ArrayList<>();
		List<String> current = null;

		for (int ctr = 0; ctr < args.length; ctr++) {
			String arg = args[ctr];
			if (arg.equals("-title") && ctr + 1 < args.length) {
				title = unquote(args[++ctr]);
			} else if (arg.equals("-footnote") && ctr + 1 < args.length) {
				footnote = unquote(args[++ctr]);
			} else if (arg.equals("-parameterfile") && ctr + 1 < args.length) {
				paramFile = unquote(args[++ctr]);
			} else if (arg.equals("-local")) {
				// encoded or not, the names come from the parameter file
			} else if (arg.equals("-singlefile")) {
				singleFile = true;
			} else if (arg.equals("-atlas")) {
				useAtlas = true;
				if (ctr + 1 < args.length && !args[ctr + 1].startsWith("-")) {
					atlas = unquote(args[++ctr]);
				}
			} else if (arg.equals("-images")) {
				current = images;
			} else if (arg.equals("-surfaces")) {
				current = surfaces;
			} else if (current != null) {
				current.add(unquote(arg));
			} else {
				usage("unknown argument: " + arg);
			}
		}

		if (paramFile == null || images.isEmpty()) {
			usage("-parameterfile and -images are required");
		}

		String params = new String(Files.readAllBytes(new File(paramFile).toPath()), StandardCharsets.UTF_8).trim();

		File build = new File("build");
		delete(build);
		build.mkdirs();

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n");
		html.append("<title>").append(escape(title)).append("</title>\n");
		html.append("<script type=\"text/javascript\">\nvar params = ").append(params.replace("</", "<\\/")).append(";\n</script>\n");
		html.append("</head>\n<body>\n");
		html.append("<h1>").append(escape(title)).append("</h1>\n");
		list(html, "images", "Images", images, names(params, "images", "encodedImages"), build, singleFile);
		list(html, "surfaces", "Surfaces", surfaces, names(params, "surfaces", "encodedSurfaces"), build, singleFile);
		if (useAtlas) {
			html.append("<p class=\"atlas\">Atlas: ").append(escape(atlas == null ? "default" : new File(atlas).getName())).append("</p>\n");
		}
		html.append("<p class=\"footnote\">").append(escape(footnote)).append("</p>\n");
		html.append("</body>\n</html>\n");

		File index = new File(build, "index.html");
		Files.write(index.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("Wrote " + index.getAbsolutePath());
	}

	/** One list entry a file: a link into data/ (the file copied there) or, single file, its name. */
	private static void list(StringBuilder html, String cls, String heading, List<String> files, List<String> names, File build, boolean singleFile) throws IOException {
		if (files.isEmpty()) {
			return;
		}

		html.append("<h2>").append(heading).append("</h2>\n<ul class=\"").append(cls).append("\">\n");
		for (int ctr = 0; ctr < files.size(); ctr++) {
			File file = new File(files.get(ctr));
			String name = ctr < names.size() ? names.get(ctr) : file.getName();
			if (singleFile) {
				html.append("<li>").append(escape(name)).append("</li>\n");
			} else {
				File copy = new File(build, "data/" + name);
				copy.getParentFile().mkdirs();
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				html.append("<li><a href=\"").append(escape("data/" + name)).append("\">").append(escape(name)).append("</a></li>\n");
			}
		}
		html.append("</ul>\n");
	}

	/** The names in the parameter file's list KEY:[...] or ENCODED:[...], without a leading data/. */
	private static List<String> names(String params, String key, String encoded) {
		List<String> names = new ArrayList<>();
		Matcher list = Pattern.compile("[{,](?:" + key + "|" + encoded + "):\\[([^\\]]*)\\]").matcher(params);
		if (list.find()) {
			Matcher name = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
			while (name.find()) {
				String value = name.group(1);
				names.add(value.startsWith("data/") ? value.substring(5) : value);
			}
		}
		return names;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void usage(String message) {
		System.err.println(message);
		System.err.println("usage: -title T -footnote F -parameterfile P [-local] [-singlefile] [-atlas [XML]] -images IMG... [-surfaces SURF...]");
		System.exit(1);
	}
}
