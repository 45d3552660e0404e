// Stand-in of the Bukkit API interface WorldBorder (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit;

public interface WorldBorder {
    void reset();
    Location getCenter();
    void setCenter(double x, double z);
    double getSize();
    void setSize(double size);
    double getDamageAmount();
    void setDamageAmount(double damage);
    int getWarningDistance();
    void setWarningDistance(int distance);
    int getWarningTime();
    void setWarningTime(int seconds);
}
