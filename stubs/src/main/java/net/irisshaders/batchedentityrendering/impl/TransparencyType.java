// Stand-in for Iris's TransparencyType (a parameter of the typed flush): the mod is not served by any registry here;
// the mod names no constant.
package net.irisshaders.batchedentityrendering.impl;

public enum TransparencyType {
}
