// Stand-in for the host platform's ComRoleService: applies a common-role save; the stand-in records the request.
package kd.bos.permission.service;

import kd.bos.standin.RecordingPermExt;

public class ComRoleService extends RecordingPermExt {
}
