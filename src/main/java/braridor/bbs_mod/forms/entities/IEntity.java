package braridor.bbs_mod.forms.entities;

/**
 * Entitaet, die eine Form traegt.
 */
public interface IEntity
{
    double getX();

    double getY();

    double getZ();

    float getYaw();

    float getPitch();

    float getHeadYaw();

    float getBodyYaw();

    void setPosition(double x, double y, double z);

    void setYaw(float yaw);

    void setPitch(float pitch);

    void setHeadYaw(float yaw);

    void setBodyYaw(float yaw);
}
