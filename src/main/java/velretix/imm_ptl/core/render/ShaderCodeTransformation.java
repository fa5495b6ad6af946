package velretix.imm_ptl.core.render;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.shaders.Program;

/**
 * Adds the portal front clipping to a vertex shader's source: a {@code vec4} uniform with the clip equation
 * ({@link FrontClipping#CLIPPING_EQUATION_UNIFORM}) and, at the end of {@code main}, a write of
 * {@code gl_ClipDistance[0]} from the vertex position before the model-view matrix ({@code Position}, plus
 * {@code ChunkOffset} for chunk shaders). Fragment shaders, sources without a {@code Position} input and sources
 * already transformed come back unchanged.
 */
public class ShaderCodeTransformation {
    /**
     * MULTILINE lets ^ match at any line start. The match takes the newline too, so the
     * declaration inserted after it starts on its own line.
     */
    private static final Pattern VERSION_LINE = Pattern.compile("^\\s*#version[^\\n]*\\n", Pattern.MULTILINE);
    private static final Pattern POSITION_INPUT = Pattern.compile("\\bin\\s+vec3\\s+Position\\s*;");
    private static final Pattern CHUNK_OFFSET_UNIFORM = Pattern.compile("\\buniform\\s+vec3\\s+ChunkOffset\\s*;");
    private static final Pattern MAIN_START = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(void)?\\s*\\)\\s*\\{");
    
    public static String transform(Program.Type type, String shaderName, String source) {
        // The uniform's name already in the source marks a transformed shader, so a second call
        // adds nothing. Without a Position input there is no position to test against the plane.
        if (type != Program.Type.VERTEX
            || source.contains(FrontClipping.CLIPPING_EQUATION_UNIFORM)
            || !POSITION_INPUT.matcher(source).find()) {
            return source;
        }
        Matcher main = MAIN_START.matcher(source);
        if (!main.find()) {
            return source;
        }
        // main.end() - 1 is the '{' that MAIN_START ends on. mainEnd is its matching '}', so the
        // clip write runs after the rest of main's body.
        int mainEnd = findClosingBrace(source, main.end() - 1);
        if (mainEnd < 0) {
            return source;
        }
        String position = CHUNK_OFFSET_UNIFORM.matcher(source).find() ? "Position + ChunkOffset" : "Position";
        // The clip line goes in before the declaration, because mainEnd is an index into the
        // original source and an earlier insertion would shift it.
        String withClip = source.substring(0, mainEnd)
            + "    gl_ClipDistance[0] = dot(vec4(" + position + ", 1.0), " + FrontClipping.CLIPPING_EQUATION_UNIFORM + ");\n"
            + source.substring(mainEnd);
        String declaration = "uniform vec4 " + FrontClipping.CLIPPING_EQUATION_UNIFORM + ";\n";
        // GLSL wants #version before any other statement, so the uniform goes right after that
        // line, or at the very start when there is none.
        Matcher version = VERSION_LINE.matcher(withClip);
        if (version.find()) {
            return withClip.substring(0, version.end()) + declaration + withClip.substring(version.end());
        }
        return declaration + withClip;
    }
    
    /** The index of the brace that closes the one at {@code openIndex}, skipping comments; -1 when there is none. */
    private static int findClosingBrace(String source, int openIndex) {
        // openIndex points at the '{', so depth becomes 1 on the first character and the method
        // returns when it falls back to 0.
        int depth = 0;
        for (int i = openIndex; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '/') {
                int lineEnd = source.indexOf('\n', i);
                // A line comment with no newline after it means main never closes, and the caller
                // leaves the source unchanged.
                if (lineEnd < 0) {
                    return -1;
                }
                // i lands on the newline, and the loop's i++ steps past it.
                i = lineEnd;
            }
            else if (c == '/' && i + 1 < source.length() && source.charAt(i + 1) == '*') {
                int commentEnd = source.indexOf("*/", i + 2);
                if (commentEnd < 0) {
                    return -1;
                }
                i = commentEnd + 1;
            }
            else if (c == '{') {
                depth++;
            }
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
