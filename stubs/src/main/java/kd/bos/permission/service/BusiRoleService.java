// Stand-in for the host platform's BusiRoleService: applies a business-role save or delete; the stand-in records the request.
package kd.bos.permission.service;

import kd.bos.standin.RecordingPermExt;

public class BusiRoleService extends RecordingPermExt {
}
