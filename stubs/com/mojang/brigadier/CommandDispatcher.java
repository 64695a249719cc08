// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Parses a command line against the tree of registered commands and runs the command it names. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /** Adds a command; one already there of the same name gets the new branches merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Parses {@code input} (without a leading slash) as {@code source} and runs it; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Outcome<S> outcome = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (outcome.error() != null) {
            throw outcome.error();
        }
        return outcome.command().run(new CommandContext<>(source, input, outcome.arguments()));
    }

    /** The first full parse that ends on a command, else the error that got furthest. */
    private Outcome<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        Outcome<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Outcome<S> outcome;
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data",
                            reader.getCursor());
                }
                outcome = parseRest(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                outcome = new Outcome<>(null, childArguments, e);
            }
            if (outcome.error() == null) {
                return outcome;
            }
            if (best == null || outcome.error().getCursor() > best.error().getCursor()) {
                best = outcome;
            }
        }
        if (best != null) {
            return best;
        }
        String text = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        return new Outcome<>(null, arguments,
                CommandSyntaxException.of(text, original.getString(), original.getCursor()));
    }

    private Outcome<S> parseRest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (reader.canRead(2)) {
            reader.skip();
            return parseNodes(node, reader, source, arguments);
        }
        if (reader.canRead()) {
            throw reader.error("Incorrect argument for command", reader.getCursor());
        }
        if (node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command", reader.getCursor());
        }
        return new Outcome<>(node.getCommand(), arguments, null);
    }

    /** A parse: the command and arguments, or the error. */
    private record Outcome<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
    }
}
