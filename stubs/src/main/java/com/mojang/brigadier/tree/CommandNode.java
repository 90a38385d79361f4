// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: one node (literal or argument) of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    // type null: a literal node (or the root).
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    // A node with the same name as an existing child is merged into it (its command and children).
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.name);
        if (child == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            child.command = node.command;
        }
        for (CommandNode<S> grandchild : node.children.values()) {
            child.addChild(grandchild);
        }
    }

    // The literal child named by the next word, if any; otherwise the argument children.
    public List<CommandNode<S>> getRelevantNodes(String input, int cursor) {
        int end = input.indexOf(' ', cursor);
        CommandNode<S> literal = children.get(input.substring(cursor, end < 0 ? input.length() : end));
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        return children.values().stream().filter(c -> !c.isLiteral()).toList();
    }

    // Reads this node's text at the reader's cursor; an argument's value goes into arguments.
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (isLiteral()) {
            reader.setCursor(reader.getCursor() + name.length());
        } else {
            arguments.put(name, type.parse(reader));
        }
    }
}
