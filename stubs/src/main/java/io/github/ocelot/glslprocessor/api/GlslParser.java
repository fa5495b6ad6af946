// Stand-in for glsl-processor's GlslParser (used by Veil): the library is not served by any registry here; only the
// members this mod calls. Splits a source into top-level declarations (up to ';') and function definitions (a header,
// then a braced body split into statements); it does not check GLSL grammar.
package io.github.ocelot.glslprocessor.api;

import io.github.ocelot.glslprocessor.api.node.GlslNode;
import io.github.ocelot.glslprocessor.api.node.GlslTree;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

public final class GlslParser {
    private GlslParser() {
    }

    public static GlslTree parse(String source) {
        GlslTree tree = new GlslTree();
        int i = 0;
        while (i < source.length()) {
            int semicolon = source.indexOf(';', i);
            int brace = source.indexOf('{', i);
            if (brace >= 0 && (semicolon < 0 || brace < semicolon)) {
                String header = source.substring(i, brace).trim();
                // A struct or uniform block has no '(' before its brace, so substring throws here;
                // a GLSL parser reads those as declarations.
                int paren = header.indexOf('(');
                String[] words = header.substring(0, paren).trim().split("\\s+");
                GlslFunctionNode function = new GlslFunctionNode(header, words[words.length - 1]);
                int depth = 0;
                int end = brace;
                int start = brace + 1;
                for (; end < source.length(); end++) {
                    char c = source.charAt(end);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        break;
                    } else if (c == ';' && depth == 1) {
                        function.getBody().add(new GlslNode(source.substring(start, end + 1).trim()));
                        start = end + 1;
                    }
                }
                if (end >= source.length()) {
                    throw new IllegalArgumentException("Unclosed function body in: " + header);
                }
                tree.getBody().add(function);
                i = end + 1;
            } else if (semicolon >= 0) {
                tree.getBody().add(new GlslNode(source.substring(i, semicolon + 1).trim()));
                i = semicolon + 1;
            } else {
                if (!source.substring(i).isBlank()) {
                    throw new IllegalArgumentException("Unterminated declaration: " + source.substring(i).trim());
                }
                break;
            }
        }
        return tree;
    }
}
