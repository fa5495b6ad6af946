// Stand-in for Iris's FullyBufferedMultiBufferSource (a mixin target; its flushes are named by string): the mod is not
// served by any registry here; nothing is drawn.
package net.irisshaders.batchedentityrendering.impl;

public class FullyBufferedMultiBufferSource {
}
