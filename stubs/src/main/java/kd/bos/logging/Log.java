// Stand-in for the host platform's Log: the plug-ins hold one per class; nothing here writes to it yet.
package kd.bos.logging;

public class Log {
}
