/*
 * Keeps a rolling in-memory list of recent player chat lines, filled by a Bukkit chat listener and
 * read through latest. Chat events arrive on async threads, so all access to the deque is
 * synchronized on it.
 */
package com.alvovio;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatBuffer implements Listener {
    private final Deque<String> messages = new ArrayDeque<>();
    private final int maxMessages;

    public ChatBuffer(int maxMessages) {
        // Capacity is never below 50: asking for 10 keeps 50.
        this.maxMessages = Math.max(50, maxMessages);
    }

    /**
     * MONITOR priority with ignoreCancelled records only messages still not cancelled after the
     * other handlers have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        String playerName = event.getPlayer().getName();
        String message = event.getMessage();
        String entry = "[" + Instant.now() + "] <" + playerName + "> " + message;
        synchronized (messages) {
            messages.addLast(entry);
            // Drops the oldest entries once the cap is passed.
            while (messages.size() > maxMessages) {
                messages.removeFirst();
            }
        }
    }

    public List<String> latest(int count) {
        synchronized (messages) {
            // A count of zero or less is treated as 1. With 100 stored and count 20, skip is 80
            // and the last 20 come back oldest first in a new list.
            int limit = Math.max(1, count);
            int skip = Math.max(0, messages.size() - limit);
            List<String> out = new ArrayList<>();
            int i = 0;
            for (String msg : messages) {
                if (i++ >= skip) {
                    out.add(msg);
                }
            }
            return out;
        }
    }

    public void close() {
        // Unregistering first stops new chat from arriving before the buffer is cleared.
        HandlerList.unregisterAll(this);
        synchronized (messages) {
            messages.clear();
        }
    }
}
