create table if not exists full_usermap (id_devicemap bigint);
create table if not exists full_devicemap (id_devicemap bigint, deviceid bigint, init_expire timestamp);
create table if not exists full_devices (deviceid bigint, init_expire timestamp);
