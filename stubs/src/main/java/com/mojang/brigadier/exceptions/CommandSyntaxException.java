// Stand-in for Mojang's Brigadier CommandSyntaxException: the library is not served by any registry here; only the
// members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
