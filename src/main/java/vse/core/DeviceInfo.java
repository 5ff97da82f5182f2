package vse.core;

/**
 * The device a frame came from; process() takes it but reads nothing from it yet.
 */
public class DeviceInfo {
}
