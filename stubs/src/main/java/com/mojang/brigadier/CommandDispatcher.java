// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: a command tree that really parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Host side: parses a command line (no leading slash) for the source and runs its command.
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new Parse<>(List.of(), Map.of(), 0, null), input, source);
        if (parse.cursor() < input.length()) {
            if (parse.error() != null) {
                throw parse.error();
            }
            throw new CommandSyntaxException(parse.nodes().isEmpty() ? UNKNOWN : "Incorrect argument for command");
        }
        // Only the last node's command runs, once, for the one source; Brigadier's own dispatcher
        // also follows redirects and forks and can combine results over several sources, which
        // this stub does not.
        Command<S> command = parse.nodes().isEmpty() ? null : parse.last().getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return command.run(new CommandContext<>(source, parse.arguments()));
    }

    // Tries every usable relevant child at the cursor and keeps the best outcome: the whole line read, then no error.
    private Parse<S> parse(CommandNode<S> node, Parse<S> here, String input, S source) {
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(input, here.cursor())) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(here.cursor());
            Map<String, Object> arguments = new LinkedHashMap<>(here.arguments());
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> result = here.then(child, arguments, reader.getCursor());
            if (reader.canRead(2)) {
                result = parse(child, result.at(reader.getCursor() + 1), input, source);
            }
            if (best == null || better(result, best, input.length())) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        return errors.size() == 1 ? here.failed(errors.get(0)) : here;
    }

    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aDone = a.cursor() == length;
        boolean bDone = b.cursor() == length;
        if (aDone != bDone) {
            return aDone;
        }
        return a.error() == null && b.error() != null;
    }

    // Nodes read so far, the argument values, the cursor, and the error that stopped the parse.
    private record Parse<S>(List<CommandNode<S>> nodes, Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
        CommandNode<S> last() {
            return nodes.get(nodes.size() - 1);
        }

        Parse<S> then(CommandNode<S> node, Map<String, Object> newArguments, int end) {
            List<CommandNode<S>> n = new ArrayList<>(nodes);
            n.add(node);
            return new Parse<>(n, newArguments, end, null);
        }

        Parse<S> at(int newCursor) {
            return new Parse<>(nodes, arguments, newCursor, error);
        }

        Parse<S> failed(CommandSyntaxException e) {
            return new Parse<>(nodes, arguments, cursor, e);
        }
    }
}
