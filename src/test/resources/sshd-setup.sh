#!/bin/bash
# Test setup (run as root, openssh-server installed by .ci/run): a password user on Debian's
# openssh-server at 127.0.0.1:22 and a known_hosts entry for it in this user's ~/.ssh.
set -e
id botg >/dev/null 2>&1 || useradd -m botg
echo 'botg:botg-pass' | chpasswd
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
if ! (echo > /dev/tcp/127.0.0.1/22) 2>/dev/null; then
	/usr/sbin/sshd -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes
	sleep 1
fi
mkdir -p ~/.ssh
ssh-keygen -F 127.0.0.1 >/dev/null 2>&1 || ssh-keyscan 127.0.0.1 2>/dev/null >> ~/.ssh/known_hosts
